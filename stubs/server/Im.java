package server;

// Stand-in server: SKELETON area Im.
public class Im extends Area {
}

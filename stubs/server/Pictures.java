package server;

// Stand-in server: SKELETON area Pictures.
public class Pictures extends Area {
}

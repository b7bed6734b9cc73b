package server;

// Stand-in server: SKELETON area Pages.
public class Pages extends Area {
}

package server;

// Stand-in server: SKELETON area Roster.
public class Roster extends Area {
}

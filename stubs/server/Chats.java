package server;

// Stand-in server: SKELETON area Chats.
public class Chats extends Area {
}

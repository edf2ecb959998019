package app.mdm.mobile.core

// The result of asking the swarm: how much is reachable.
data class Lookup(val trackers: Int, val dht: Boolean, val dhtNodes: Int, val peers: Int, val connected: Int)

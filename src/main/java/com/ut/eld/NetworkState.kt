/*
 * Two-valued network reachability state, with no data attached to either value.
 */
package com.ut.eld

enum class NetworkState { Connected, Disconnected }

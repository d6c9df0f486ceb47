package com.solverex.httpserver

typealias AsyncServer = com.koushikdutta.async.AsyncServer
typealias AsyncNetworkSocket = com.koushikdutta.async.AsyncNetworkSocket

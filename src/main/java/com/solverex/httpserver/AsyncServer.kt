package com.solverex.httpserver

typealias AsyncServer = com.koushikdutta.async.AsyncServer

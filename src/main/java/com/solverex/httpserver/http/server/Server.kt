package com.solverex.httpserver.http.server

typealias AsyncHttpServer = com.koushikdutta.async.http.server.AsyncHttpServer
typealias AsyncHttpServerRequest = com.koushikdutta.async.http.server.AsyncHttpServerRequest
typealias AsyncHttpServerResponse = com.koushikdutta.async.http.server.AsyncHttpServerResponse
typealias HttpServerRequestCallback = com.koushikdutta.async.http.server.HttpServerRequestCallback

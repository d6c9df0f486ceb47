package com.solverex.httpserver.future

typealias Future<T> = com.koushikdutta.async.future.Future<T>

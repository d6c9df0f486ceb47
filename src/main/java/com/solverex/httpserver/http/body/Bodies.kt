package com.solverex.httpserver.http.body

typealias AsyncHttpRequestBody<T> = com.koushikdutta.async.http.body.AsyncHttpRequestBody<T>
typealias JSONObjectBody = com.koushikdutta.async.http.body.JSONObjectBody
typealias MultipartFormDataBody = com.koushikdutta.async.http.body.MultipartFormDataBody
typealias StreamBody = com.koushikdutta.async.http.body.StreamBody
typealias StringBody = com.koushikdutta.async.http.body.StringBody

package com.solverex.social

data class FacebookDataResponse(
    var data: List<Any>,
    var paging: HashMap<String,Any>?
)

package com.solverex.community.usb.DDKExFat

/** Request code to identify our requests to get USB document */
private const val REQUEST_USER_DOCUMENT_CODE = 4213

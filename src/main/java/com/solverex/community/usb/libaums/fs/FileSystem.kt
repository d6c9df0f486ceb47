package com.solverex.community.usb.libaums.fs

typealias FileSystem = com.github.mjdev.libaums.fs.FileSystem
typealias UsbFile = com.github.mjdev.libaums.fs.UsbFile
typealias UsbFileInputStream = com.github.mjdev.libaums.fs.UsbFileInputStream
typealias UsbFileOutputStream = com.github.mjdev.libaums.fs.UsbFileOutputStream
typealias UsbFileStreamFactory = com.github.mjdev.libaums.fs.UsbFileStreamFactory

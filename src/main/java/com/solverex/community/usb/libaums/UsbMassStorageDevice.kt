package com.solverex.community.usb.libaums

typealias UsbMassStorageDevice = com.github.mjdev.libaums.UsbMassStorageDevice

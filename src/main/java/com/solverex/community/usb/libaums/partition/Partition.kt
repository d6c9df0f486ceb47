package com.solverex.community.usb.libaums.partition

typealias Partition = com.github.mjdev.libaums.partition.Partition

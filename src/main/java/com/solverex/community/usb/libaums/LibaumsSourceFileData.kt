/*
 * Carries a libaums UsbFile behind the ISourceFileData interface so the USB code can get it back.
 */
package com.solverex.community.usb.libaums

import com.solverex.community.ISourceFileData
import com.github.mjdev.libaums.fs.UsbFile

class LibaumsSourceFileData(val usbFile: UsbFile) : ISourceFileData

package com.solverex.community

/**
 * Interface for the information of a file on the USB device
 */
interface ISourceFileData {}

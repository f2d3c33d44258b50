// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.fileTypes

interface FileType

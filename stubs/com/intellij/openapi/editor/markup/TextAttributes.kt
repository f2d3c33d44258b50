// Stands in for the IntelliJ Platform.
package com.intellij.openapi.editor.markup

import java.awt.Color

class TextAttributes(val foregroundColor: Color?, val backgroundColor: Color?, val effectColor: Color?, val effectType: EffectType?, val fontType: Int)

enum class EffectType { BOXED }

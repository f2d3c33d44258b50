// Stand-in for the IntelliJ Platform.
package com.intellij.openapi.editor.markup

import java.awt.Color

class TextAttributes(foregroundColor: Color?, backgroundColor: Color?, effectColor: Color?, effectType: EffectType?, fontType: Int)

enum class EffectType { BOXED }

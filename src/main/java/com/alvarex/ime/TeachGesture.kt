/*
 * Lists the touch gestures taught to the user. Each has a title, an explanation and, for some, an
 * action that turns on the matching KeyboardPreferences flag.
 */
package com.alvarex.ime

/** 触屏手势键位示教：玩法说明 + 引导用户开启的开关。 */
enum class TeachGesture(val title: String, val detail: String, val enable: ((KeyboardPreferences) -> Unit)? = null) {
    SPACE_UP("上滑空格键", "从空格键向上滑动，打开剪贴板。", { it.spaceSwipeUp = true }),
    SPACE_HOLD("左右滑动空格键", "在空格键上左右滑动，即可移动光标。", { it.cursorSwipe = true }),
    /**
     * This entry and those below it have no enable action, so enable stays null.
     */
    SPACE_LONG("长按空格键", "长按空格键，打开快捷菜单：键盘高度、繁体输入、剪贴板等。"),
    DELETE_UP("删除键上滑", "从删除键向上滑动，一次清空正在输入的内容。", { it.swipeClear = true }),
    SHIFT_HOLD("按住大小写键输入大写", "一指按住 ⇧，另一指点字母即输入大写；松开 ⇧ 立即恢复小写。"),
    EMOJI_SLIDE("长按表情键滑选", "长按 😊 展开常用表情，不松手滑到目标表情后松开即可输入。"),
    LANG_HOLD("长按中/英键", "长按「中/英」键，选择输入语言。"),
    NUMBER_HOLD("长按 123 键", "长按「123」键，直接打开符号键盘。"),
}

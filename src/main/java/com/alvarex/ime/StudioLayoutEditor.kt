/*
 * Builds the studio's layout-editing controls into a container that the activity supplies. It
 * reads the current keyboard, page, selection and rows from the activity, and sends every change
 * back through setTarget or applyRows. A selection is an int of row * 1000 + column, or negative
 * when nothing is selected. The inspector, the move buttons and the library insert all take their
 * row and column from that int. Edits run on a LayoutEditModel built from the current rows, and
 * only a successful edit is applied, together with the id the selection should move to. The editor
 * keeps no view state of its own, so render rebuilds everything from the activity each time.
 */
package com.alvarex.ime

import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 布局编辑器：键盘/页切换、选中按钮的属性检查器与按钮库。
 * 字母区/数字区是整体块，不能拆分、移动或删除。
 */
class StudioLayoutEditor(
    private val activity: KeyboardStudioActivity,
    private val palette: AlvarexDesign
) {
    /**
     * Token-to-title lookup built from the library pairs. If a token repeats, the later pair wins,
     * and any token not found here is shown as the raw token.
     */
    private val labels = KeyboardLayouts.buttonLibrary.toMap()

    /**
     * Set by attach. Until then render returns without drawing anything.
     */
    private var root: LinearLayout? = null

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel, e.g. 16 at density 2.75 gives
     * 44.5, which becomes 44.
     */
    private fun dp(v: Int) = (v * palette.density + 0.5f).toInt()

    fun attach(container: LinearLayout) {
        root = container
        render()
    }

    /** 重绘控制条（切换键盘/页、检查器、按钮库）。 */
    fun render() {
        val host = root ?: return
        // Everything is cleared and rebuilt, so each call reflects the activity's current target
        // and selection.
        host.removeAllViews()
        val (keyboardId, page) = activity.target
        val keyboards = KeyboardLayouts.keyboards
        host.addView(
            chips(keyboards.map { it.id to it.title }, keyboardId) { id ->
                activity.setTarget(id, keyboards.first { it.id == id }.pages.first().first)
            }
        )
        val current = keyboards.first { it.id == keyboardId }
        // The page strip appears only when this keyboard has more than one page.
        if (current.pages.size > 1) {
            host.addView(chips(current.pages, page) { id -> activity.setTarget(keyboardId, id) })
        }
        host.addView(
            inspector(),
            LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), dp(12), dp(16), 0) }
        )
        host.addView(TextView(activity).apply {
            // The hint matches add(): with a selection the new key goes after it, otherwise into
            // the last row.
            text = if (activity.selected >= 0) "添加按钮（插入到选中按钮之后）" else "添加按钮（插入到最后一行）"
            textSize = 12f
            setTextColor(palette.appSecondary)
            setPadding(dp(32), dp(18), dp(16), dp(6))
        })
        host.addView(
            library(),
            LinearLayout.LayoutParams(-1, -2).apply { setMargins(dp(16), 0, dp(16), 0) }
        )
        // A trailing 16dp spacer keeps the library off the container's bottom edge.
        host.addView(View(activity), LinearLayout.LayoutParams(-1, dp(16)))
    }

    /** 检查器标题：整体块显示区域名，其余按钮取按钮库中的名称。 */
    fun label(slot: KeySlot): String = when (slot.token) {
        "@L0", "@L1", "@L2" -> "字母区 · 第 ${slot.token.last().digitToInt() + 1} 行"
        "@S" -> "笔画区"
        "@N" -> "数字区 2–9"
        else -> labels[slot.token] ?: slot.token
    }

    /** 控制条的水平选择条（键盘分类 / 页码），当前项实心强调。 */
    private fun chips(items: List<Pair<String, String>>, current: String, choose: (String) -> Unit): View {
        // Items are compared with current by id to pick the filled accent style, the selected
        // state and the spoken suffix.
        val row = LinearLayout(activity).apply { setPadding(dp(16), dp(10), dp(16), 0) }
        for ((id, title) in items) {
            val isCurrent = id == current
            val text = TextView(activity).apply {
                this.text = title
                textSize = 14f
                gravity = Gravity.CENTER
                setTextColor(if (isCurrent) palette.appAccent else palette.appText)
                background = palette.shape(
                    if (isCurrent) palette.appActive else palette.appSurface,
                    8,
                    if (isCurrent) null else palette.appBorder
                )
                setPadding(dp(14), 0, dp(14), 0)
                isSelected = isCurrent
                contentDescription = title + if (isCurrent) "，已选择" else ""
                // Tapping the chip that is already current does nothing, so the same target is
                // never set again.
                setOnClickListener { if (!isCurrent) choose(id) }
                StudioMotion.pressable(this)
            }
            row.addView(text, LinearLayout.LayoutParams(-2, dp(32)).apply { marginEnd = dp(8) })
        }
        // The strip is wrapped in a scroll view so a long list scrolls sideways instead of
        // squeezing the chips.
        return HorizontalScrollView(activity).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        }
    }

    /** 按钮检查器：显示选中按钮，提供宽度微调、切功能、左右移动或删除。 */
    private fun inspector(): View {
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = palette.shape(palette.appSurface, 10)
            setPadding(dp(16), dp(14), dp(16), dp(14))
        }
        val id = activity.selected
        val slot = activity.slotAt(id)
        // If nothing is selected, or the activity resolves the id to no slot, the panel shows
        // empty-state help instead of controls.
        if (id < 0 || slot == null) {
            panel.addView(TextView(activity).apply {
                text = "未选中按钮"
                textSize = 16f
                setTextColor(palette.appText)
                typeface = palette.appSemibold()
            })
            panel.addView(TextView(activity).apply {
                text = "点按下方键盘中的按钮即可选中编辑；长按后拖动可调整位置，拖出键盘松手即删除。"
                textSize = 12f
                setTextColor(palette.appSecondary)
                setPadding(0, dp(6), 0, 0)
                setLineSpacing(dp(2).toFloat(), 1f)
            })
            return panel
        }

        // 选中编号 = 行 * 1000 + 列
        val row = id / 1000
        // Example: id 2003 gives row 2, column 3. The scheme relies on a row never reaching 1000
        // keys.
        val column = id % 1000
        panel.addView(LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(TextView(activity).apply {
                text = label(slot)
                textSize = 17f
                setTextColor(palette.appText)
                typeface = palette.appSemibold()
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(TextView(activity).apply {
                text = if (slot.isBlock) "整体块" else "按钮"
                textSize = 12f
                setTextColor(palette.appSecondary)
                background = palette.shape(palette.appBackground, 4)
                setPadding(dp(8), dp(2), dp(8), dp(2))
            })
        })

        val rowSlots = activity.slotRow(row)
        // This is the sum of the row's weights. A missing row counts as 1.0, and the 0.01 floor
        // keeps the percentage division away from zero.
        val rowTotal = (rowSlots?.sumOf { it.weight.toDouble() } ?: 1.0).toFloat()
            .coerceAtLeast(0.01f)
        // 每次调整的步长：行总宽的 2%，取 0.25 的倍数，至少 0.25
        val unit = (Math.round(0.02f * rowTotal * 4f) / 4f).coerceAtLeast(0.25f)
        inspectorRow(panel, "宽度", LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(
                inspectorSmall("−", slot.weight - unit >= LayoutEditModel.MIN_WEIGHT) {
                    inspectorEdit(id, { it.resize(row, column, -unit) })
                },
                LinearLayout.LayoutParams(dp(44), dp(36))
            )
            addView(TextView(activity).apply {
                // Shows the key's share of the row, e.g. weight 2 in a total of 10 shows 20%.
                text = "${Math.round(slot.weight / rowTotal * 100f)}%"
                textSize = 15f
                gravity = Gravity.CENTER
                setTextColor(palette.appText)
                contentDescription = "占本行宽度 ${Math.round(slot.weight / rowTotal * 100f)}%"
            }, LinearLayout.LayoutParams(dp(56), -2))
            addView(
                inspectorSmall("+", slot.weight + unit <= LayoutEditModel.MAX_WEIGHT) {
                    inspectorEdit(id, { it.resize(row, column, unit) })
                },
                LinearLayout.LayoutParams(dp(44), dp(36))
            )
        })

        // Blocks keep their function and position, so width is the only thing editable for them.
        if (!slot.isBlock) {
            inspectorRow(panel, "功能", TextView(activity).apply {
                text = (labels[slot.token] ?: slot.token) + "  ›"
                textSize = 16f
                setTextColor(palette.appAccent)
                setPadding(dp(8), dp(8), 0, dp(8))
                setOnClickListener {
                    val options = KeyboardLayouts.buttonLibrary
                    settingsDialog(activity)
                        .setTitle("更换按钮功能")
                        .setItems(options.map { it.second }.toTypedArray()) { _, index ->
                            val nextRows = activity.currentRows().map { it.toMutableList() }
                            nextRows[row][column] = slot.copy(token = options[index].first)
                            activity.applyRows(nextRows, id)
                        }
                        .setNegativeButton("取消", null)
                        .show()
                }
            })

            // A missing row counts as one slot, which leaves right-move disabled.
            val slotsInRow = activity.slotRow(row)?.size ?: 1
            inspectorRow(panel, "位置", LinearLayout(activity).apply {
                gravity = Gravity.CENTER_VERTICAL
                addView(
                    inspectorSmall("左移", column > 0) {
                        // The selection follows the key to column − 1.
                        inspectorEdit(id, { it.move(row, column, row, column - 1) }, row * 1000 + column - 1)
                    },
                    LinearLayout.LayoutParams(-2, dp(36))
                )
                addView(
                    inspectorSmall("右移", column < slotsInRow - 1) {
                        // The target index passed is column + 2, while the selection moves to
                        // column + 1.
                        inspectorEdit(id, { it.move(row, column, row, column + 2) }, row * 1000 + column + 1)
                    },
                    LinearLayout.LayoutParams(-2, dp(36)).apply { marginStart = dp(8) }
                )
            })
        }

        inspectorRow(panel, "按键颜色", TextView(activity).apply {
            text = "外观 › 按键  ›"
            textSize = 16f
            setTextColor(palette.appAccent)
            setPadding(dp(8), dp(8), 0, dp(8))
            // Colours are not edited here. This link jumps to the key section of the appearance
            // screen.
            setOnClickListener { activity.openAppearance("按键") }
        })
        if (!slot.isBlock) {
            panel.addView(Button(activity).apply {
                text = "删除此按钮"
                palette.styleAppButton(this, false, true)
                setOnClickListener {
                    // Passing -1 clears the selection once the key is removed.
                    inspectorEdit(id, { it.remove(row, column) }, -1)
                }
            }, LinearLayout.LayoutParams(-1, dp(40)).apply { topMargin = dp(12) })
        } else {
            panel.addView(TextView(activity).apply {
                text = "字母区与数字区是整体，不能拆分、拖动或删除。"
                textSize = 12f
                setTextColor(palette.appTertiary)
                setPadding(0, dp(10), 0, 0)
            })
        }
        return panel
    }

    private fun inspectorRow(panel: LinearLayout, label: String, control: View) {
        // Each control row sits below a hairline separator. The label takes the remaining width
        // and the row is at least 48dp tall.
        val line = LinearLayout(activity).apply {
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(48)
            addView(TextView(activity).apply {
                text = label
                textSize = 16f
                setTextColor(palette.appText)
            }, LinearLayout.LayoutParams(0, -2, 1f))
            addView(control)
        }
        val separator = View(activity).apply { setBackgroundColor(palette.appSeparator) }
        panel.addView(separator, LinearLayout.LayoutParams(-1, palette.hairline()).apply { topMargin = dp(10) })
        panel.addView(line)
    }

    private fun inspectorSmall(label: String, enabled: Boolean = true, onClick: () -> Unit) =
        Button(activity).apply {
            text = label
            palette.styleAppButton(this, false)
            isEnabled = enabled
            alpha = if (enabled) 1f else 0.45f
            // Both minimums are cleared so that the caller's 44dp layout width can take effect
            // over the button's default minimum width.
            minWidth = 0
            minimumWidth = 0
            setOnClickListener { onClick() }
        }

    private fun inspectorEdit(
        currentId: Int,
        edit: (LayoutEditModel) -> Boolean,
        nextId: Int = currentId
    ) {
        // The model wraps the current rows. When edit returns false nothing is applied, so the
        // layout and selection stay as they were.
        val model = LayoutEditModel(activity.currentRows())
        if (edit(model)) activity.applyRows(model.rows, nextId)
    }

    /** 按钮库：每行四个，点按即添加到布局；每个按钮带无障碍描述。 */
    private fun library(): View {
        val container = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

        // The library is laid out four per row, e.g. 10 entries give rows of 4, 4 and 2.
        for (buttons in KeyboardLayouts.buttonLibrary.chunked(4)) {
            container.addView(LinearLayout(activity).apply {
                for ((index, button) in buttons.withIndex()) {
                    val (cellToken, cellLabel) = button
                    addView(TextView(activity).apply {
                        text = cellLabel
                        textSize = 14f
                        gravity = Gravity.CENTER
                        setTextColor(palette.appText)
                        background = palette.shape(palette.appSurface, 8, palette.appBorder)
                        contentDescription = "添加$cellLabel"
                        setOnClickListener { add(cellToken) }
                        StudioMotion.pressable(this)
                    }, LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                        if (index > 0) marginStart = dp(8)
                    })
                }
                // A short last row is padded with empty weighted cells so its buttons keep the
                // same width as those in full rows.
                repeat(4 - buttons.size) {
                    addView(View(activity), LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                        marginStart = dp(8)
                    })
                }
            }, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(8) })
        }
        return container
    }

    private fun add(token: String) {
        val rows = activity.currentRows()
        val selection = activity.selected
        // The target row is the selected key's row, or the last row when nothing is selected.
        var row = if (selection >= 0) selection / 1000 else rows.lastIndex
        // A row holding only the @N block takes no extra keys. In that case the last row that
        // isn't such a row is used instead, or row 0 if every row is one.
        if (rows[row].size == 1 && rows[row][0].token == "@N") {
            row = rows.indexOfLast {
                !(it.size == 1 && it[0].token == "@N")
            }.coerceAtLeast(0)
        }
        // The key is inserted right after the selected key when that key is in the target row, and
        // appended otherwise. For example, selection 2003 inserts at index 4 of row 2.
        val index = if (selection >= 0 && selection / 1000 == row) {
            selection % 1000 + 1
        } else {
            rows[row].size
        }
        val model = LayoutEditModel(rows)
        // On success the new key becomes the selection, so row 2 index 4 becomes id 2004.
        if (model.insert(token, row, index)) activity.applyRows(model.rows, row * 1000 + index)
    }
}

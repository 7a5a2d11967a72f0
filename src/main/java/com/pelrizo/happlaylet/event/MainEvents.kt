package com.pelrizo.happlaylet.event

/**
 * Asks the drama lists to scroll back to the top (the playlet tab was tapped again).
 */
class ScrollTopEvent

/**
 * Asks the main screen to close when [type] is 3.
 */
class ExitEvent(val type: Int)

/**
 * The screen was opened: the main screen lifts its screenshot block.
 */
class OpenScreenEvent

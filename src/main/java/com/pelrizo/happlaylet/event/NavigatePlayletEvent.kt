package com.pelrizo.happlaylet.event

/**
 * Asks the main screen to select the bottom-navigation item [itemId].
 */
class NavigatePlayletEvent(val itemId: Int)

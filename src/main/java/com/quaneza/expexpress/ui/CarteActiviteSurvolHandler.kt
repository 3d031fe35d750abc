/*
 * Tracks hovering over an activity card. On pointer entry it writes the card's date into the
 * shared survole state, and on exit it clears that state.
 */
package com.quaneza.expexpress.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** Mémorise dans [survole] la date de la carte sous le pointeur. */
internal class CarteActiviteSurvolHandler(
    private val date: String,
    private val survole: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitPointerEventScope {
            // The loop only ends when the pointer-input coroutine is cancelled. Event types other
            // than Enter and Exit are ignored.
            while (true) {
                val event = awaitPointerEvent()
                when (event.type) {
                    PointerEventType.Enter -> survole.value = date
                    PointerEventType.Exit ->
                        if (survole.value == date) survole.value = null
                }
            }
        }
    }
}

package com.fendaro.photographer.services

import androidx.compose.runtime.mutableStateListOf
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

/**
 * Internally manages a queue of user messages, which can be consumed from [currentMessage].
 */
class DefaultUserMessageService {
    private val _messageQueue =
        Collections.synchronizedList(mutableStateListOf<UserMessage>())

    private val _currentMessage: MutableStateFlow<UserMessage?> = MutableStateFlow(null)
    val currentMessage: StateFlow<UserMessage?> = _currentMessage.asStateFlow()

    /**
     * A message with a different id arriving while another is shown is dropped, not queued; the
     * queue only fills through this path when nothing is current.
     */
    fun show(message: UserMessage) {
        val currentMessage = _currentMessage.value
        if (currentMessage == null) {
            _messageQueue.add(message)
            showNextMessage()
        } else if (currentMessage.id == message.id) {
            // A fresh creationId makes the value differ, so the StateFlow emits again, and a
            // dismiss by the old creationId no longer matches.
            _currentMessage.value = message.copy(creationId = UUID.randomUUID())
        }
    }

    fun dismiss() {
        _currentMessage.value?.let {
            _messageQueue.removeAll { msg -> msg.id == it.id }
            _currentMessage.value = null
            showNextMessage()
        }
    }

    fun dismiss(
        id: String,
        isAutoDismiss: Boolean = false,
    ) {
        // Remove the message from the queue.
        _messageQueue.removeAll { msg -> msg.id == id }

        // Clear the current message.
        // If that message is equal to the message currently displayed,
        // then show the next queued message, if any.
        _currentMessage.value?.let {
            if (it.id == id) {
                if (isAutoDismiss) {
                    // Runs only when the dismissed message is current, before it is cleared.
                    _currentMessage.value?.onAutoDismiss?.invoke()
                }
                _currentMessage.value = null
                showNextMessage()
            }
        }
    }

    fun dismiss(
        creationId: UUID,
        isAutoDismiss: Boolean = false,
    ) {
        // Remove the message from the queue.
        _messageQueue.removeAll { msg -> msg.creationId == creationId }

        // Clear the current message.
        // If that message is equal to the message currently displayed,
        // then show the next queued message, if any.
        _currentMessage.value?.let {
            if (it.creationId == creationId) {
                if (isAutoDismiss) {
                    _currentMessage.value?.onAutoDismiss?.invoke()
                }
                _currentMessage.value = null
                showNextMessage()
            }
        }
    }

    fun dismissAll() {
        _messageQueue.clear()
        _currentMessage.value = null
    }

    private fun showNextMessage() {
        if (_messageQueue.isNotEmpty()) {
            // The head is removed when shown, so the queue holds only waiting messages.
            val message = _messageQueue.removeAt(0)
            _currentMessage.value = message
            // "%.100s" caps logged text at 100 characters.
            Timber.i("User message service: Display new message: ${String.format("%.100s", message.text)}")
        }
    }
}

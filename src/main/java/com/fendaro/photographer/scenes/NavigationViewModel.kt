package com.fendaro.photographer.scenes

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope

class NavigationViewModel : ViewModel() {
    /**
     * viewModelScope is cancelled when this ViewModel is cleared.
     */
    val scope: CoroutineScope
        get() = viewModelScope
}

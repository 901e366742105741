package com.rallezo.app.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.rallezo.app.data.local.AppStorage
import com.rallezo.app.data.repository.AmigoRepository
import com.rallezo.app.data.repository.SessionRuntimeUi
import com.rallezo.app.vpn.AmigoWireGuardManager
import com.rallezo.app.vpn.VpnDisconnectBus
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = AmigoRepository(application)
    private val storage = AppStorage(application)
    
    private val wireGuardManager = AmigoWireGuardManager(application)

    private var activeSession: SessionRuntimeUi? = null
    private var pendingConnectAction: PendingConnectAction? = null
    internal var connectionOperationJob: Job? = null
    internal val connectionOperationActive = AtomicBoolean(false)
    private val connectionOperationCounter = AtomicInteger(0)
    private var heartbeatJob: Job? = null
    private var licenseExpiryJob: Job? = null
    private var updatePromptShownThisSession: Boolean = false
    private var updatePromptDismissedThisSession: Boolean = false

    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()

    init {
        loadInitial()
        viewModelScope.launch {
            storage.observeLicenseKey().collect(MainViewModelClosure1x1(this@MainViewModel))
        }

        // Listen for VPN disconnect events.
        viewModelScope.launch {
            VpnDisconnectBus.events.collect(MainViewModelClosure2x1(this@MainViewModel))
        }
    }

}

/*
 * Draws a full-screen, centered splash with a pulsing logo, the app name and a localized loading
 * message. One infinite transition drives two independent float animations, alpha and scale, which
 * are read as state and applied to the logo's modifiers. The loading text comes from uiText for
 * the given language, which defaults to "ru".
 */
package com.rallezo.app.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.rallezo.app.R
import com.rallezo.app.ui.uiText

@Composable
fun SplashScreen(lang: String = "ru") {
    val uiText = uiText(lang)
    // The transition is remembered, so it keeps its running state across recompositions while the
    // screen stays in composition.
    val infiniteTransition = rememberInfiniteTransition(label = "splash")
    // Pulsing logo: alpha and scale animate back and forth
    val alpha by infiniteTransition.animateFloat(
        initialValue = 0.65f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(tween(950), RepeatMode.Reverse),
        label = "alpha"
    )
    // The scale animation takes 1100 ms per direction against alpha's 950 ms, so the two pulses
    // drift out of phase. The logo grows from 96% to 103% of its size and back.
    val scale by infiniteTransition.animateFloat(
        initialValue = 0.96f,
        targetValue = 1.03f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse),
        label = "scale"
    )
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The logo fades between 65% and full opacity while it scales. Its contentDescription is
        // null, so accessibility services treat it as decorative.
        Image(
            painter = painterResource(R.drawable.logo_amigo),
            contentDescription = null,
            modifier = Modifier.size(110.dp).alpha(alpha).scale(scale)
        )
        Spacer(Modifier.height(18.dp))
        Text("RalleZo", fontSize = 30.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // This is the only localized string on the screen; the app name above is a fixed literal.
        Text(uiText.loadingConfig, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/*
 * Draws the brand mark: the logo image beside the bold app name, centred vertically in one row.
 */
package com.rallezo.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.rallezo.app.R

@Composable
fun RalleZoLogo() {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A null contentDescription hides the image from screen readers; the text next to it
        // already names the app.
        Image(painter = painterResource(R.drawable.logo_amigo), contentDescription = null, modifier = Modifier.size(28.dp))
        // Fixed 8 dp gap between the 28 dp icon and the name.
        Spacer(modifier = Modifier.width(8.dp))
        Text("RalleZo", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    }
}

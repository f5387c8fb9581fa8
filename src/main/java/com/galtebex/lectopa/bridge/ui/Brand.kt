/*
 * darkColorScheme must run inside a composable, because colorResource reads the current resources.
 * shapes is a plain value, built once with the object. Roles that are not passed keep Material's
 * dark defaults.
 */
package com.galtebex.lectopa.bridge.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Shapes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import com.galtebex.lectopa.bridge.R

/** The brand's Material 3 theme: dark surfaces with light text, from the app's colour resources. */
object Brand {
    /**
     * Primary, secondary and error all take on_surface_dark as their text colour, while background
     * and surface take on_surface_light.
     */
    @Composable
    fun darkColorScheme(): ColorScheme = androidx.compose.material3.darkColorScheme(
        primary = colorResource(R.color.lectopa_primary),
        onPrimary = colorResource(R.color.on_surface_dark),
        secondary = colorResource(R.color.lectopa_secondary),
        onSecondary = colorResource(R.color.on_surface_dark),
        error = colorResource(R.color.lectopa_error),
        onError = colorResource(R.color.on_surface_dark),
        background = colorResource(R.color.surface_dark),
        onBackground = colorResource(R.color.on_surface_light),
        surface = colorResource(R.color.surface_dark),
        onSurface = colorResource(R.color.on_surface_light),
        surfaceVariant = colorResource(R.color.surface_dark_alt),
        onSurfaceVariant = colorResource(R.color.on_surface_dim),
    )

    /**
     * Small, medium and large shapes get 8, 12 and 16 dp corners; the other sizes keep Material's
     * defaults.
     */
    val shapes = Shapes(
        small = RoundedCornerShape(8.dp),
        medium = RoundedCornerShape(12.dp),
        large = RoundedCornerShape(16.dp),
    )
}

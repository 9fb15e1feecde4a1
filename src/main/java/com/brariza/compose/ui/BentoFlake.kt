/*
 * Holds one particle's changing x and y position plus its fixed r, vy, vx and phase values.
 */
package com.brariza.compose.ui

/**
 * Private, so only code in this file can create or move one.
 */
private class BentoFlake(
    var x: Float, var y: Float,
    val r: Float, val vy: Float, val vx: Float, val phase: Float,
)

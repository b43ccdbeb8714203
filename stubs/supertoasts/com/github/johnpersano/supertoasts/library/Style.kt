/*
 * Stand-in for SuperToasts 2.0 (not served by any registry): the look of a toast.
 */
package com.github.johnpersano.supertoasts.library

/**
 * Holds no settings in this stub, unlike the Style of SuperToasts, which carries colour, frame and
 * duration.
 */
class Style

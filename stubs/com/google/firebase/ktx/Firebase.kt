package com.google.firebase.ktx

/** Stand-in for Firebase's older entry point (com.google.firebase.ktx.Firebase), which no registry serves. */
object Firebase

package com.google.firebase

/** Stand-in for Firebase's entry point (com.google.firebase.Firebase), which no registry serves. */
object Firebase

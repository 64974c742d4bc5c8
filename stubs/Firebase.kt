// Stand-in for Firebase's `Firebase` entry object (Google's SDK is not served by the registries).
package com.google.firebase.ktx

object Firebase

// Stand-in for the app's React Native screen: the plain Activity that a notification opens.
package com.gallanix

import android.app.Activity

/**
 * Has no body of its own; the tests only use it as the launch target that carries the intent.
 */
class MainActivity : Activity()

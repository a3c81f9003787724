/*
 * EventBus message that arms the switch; from holds the sender's name.
 */
package com.dalberio.keyboard.switcher.assistant

data class MsgAuto(val from: String?)

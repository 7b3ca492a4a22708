/*
 * Declares ChatActivity as a FragmentWrapperActivity with no members of its own.
 */
package sova.app.fragments.messages.chat

import sova.x.FragmentWrapperActivity

class ChatActivity : FragmentWrapperActivity()

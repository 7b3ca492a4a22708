/*
 * Plain Exception subclass that carries only the given message text.
 */
package com.vk.poll.exceptions

class UserDidntVoteException(message: String) : Exception(message)

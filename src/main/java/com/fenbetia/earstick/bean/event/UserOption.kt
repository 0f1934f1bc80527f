/*
 * Selection commands sent from the screen header to its file lists.
 */
package com.fenbetia.earstick.bean.event

enum class UserOption {
    EDIT, ALL, CANCEL, DEL
}

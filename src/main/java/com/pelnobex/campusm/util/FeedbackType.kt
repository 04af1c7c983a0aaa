/*
 * The kinds of feedback a user can send.
 */
package com.pelnobex.campusm.util

enum class FeedbackType {
    FEEDBACK, ERROR, IDEAS, PRESELECT
}

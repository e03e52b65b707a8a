/*
 * A transfer answer: one receipt, of the shared model.struk Struk type.
 */
package com.zalvavik.android.model.transfer

import com.zalvavik.android.model.struk.Struk

class Result(val struk: Struk)

package com.sylavia.tv

private const val REFERENCE_WIDTH_DP = 1536f

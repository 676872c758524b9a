package com.pelriren.wallet.ui.auth

package com.pelriren.wallet.ui.receive

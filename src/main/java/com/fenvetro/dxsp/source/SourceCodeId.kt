package com.fenvetro.dxsp.source

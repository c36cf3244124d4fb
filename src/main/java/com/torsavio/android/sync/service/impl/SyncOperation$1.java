package com.torsavio.android.sync.service.impl;

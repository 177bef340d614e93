package com.example.riverpilot.navigation.ui

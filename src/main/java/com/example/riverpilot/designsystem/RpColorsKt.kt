package com.example.riverpilot.designsystem

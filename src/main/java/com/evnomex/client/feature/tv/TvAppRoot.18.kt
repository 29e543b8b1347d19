package com.evnomex.client.feature.tv

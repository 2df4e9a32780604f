package com.telvelia.clipstampede

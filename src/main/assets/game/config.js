/* Settings of the game page: the app runs this with the other window values before the game's scripts (line breaks are dropped, so every statement ends with ";"). The game needs none yet. */

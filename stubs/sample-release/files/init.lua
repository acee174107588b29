-- Sample release: the client's entry script.
dofile('modules/game/game.lua')

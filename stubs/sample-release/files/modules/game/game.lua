-- Sample release: a game module in a nested folder.
print('game module loaded')

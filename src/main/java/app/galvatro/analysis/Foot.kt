package app.galvatro.analysis

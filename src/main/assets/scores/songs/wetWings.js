lightShow.loadScore({
    audio: "wetWings.wav",
    duration: 2,
    cues: [[0, "#2e7bd6"], [0.5, "#ffffff", "led"], [1, "#2e7bd6"], [1.5, "#1a237e"]]
});

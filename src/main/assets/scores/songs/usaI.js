lightShow.loadScore({
    audio: "usaI.wav",
    duration: 2,
    cues: [[0, "#f3300d"], [0.5, "#ffffff", "led"], [1, "#2e7bd6"], [1.5, "#ffffff", "vibrate"]]
});

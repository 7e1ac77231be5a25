lightShow.loadScore({
    audio: "ohio.wav",
    duration: 2,
    cues: [[0, "#f3300d"], [0.5, "#ffd54a"], [1, "#ffffff", "led"], [1.5, "#f3300d"]]
});

lightShow.loadScore({
    audio: "trueThrush.wav",
    duration: 6,
    cues: [[0, "#1a237e"], [1, "#f3300d"], [2, "#ffd54a", "led"], [3, "#2fa84f"], [4, "#f3300d", "led"], [5, "#1a237e"]]
});

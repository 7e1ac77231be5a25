lightShow.loadScore({
    audio: "trueThrush.wav",
    duration: 6,
    cues: [[0, "#1a237e"], [1, "#f3300d", "led"], [1.5, "#1a237e"], [2, "#ffd54a"], [3, "#f3300d", "led"], [3.5, "#2fa84f", "vibrate"], [4.5, "#ffd54a", "led"], [5, "#1a237e"]]
});

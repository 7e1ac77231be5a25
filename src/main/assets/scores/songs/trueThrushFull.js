lightShow.loadScore({
    audio: "trueThrush.wav",
    duration: 6,
    cues: [[0, "#1a237e"], [0.5, "#f3300d", "accelerometer:on"], [2, "#ffd54a", "led"], [3, "#2fa84f", "vibrate"], [4, "#f3300d", "led"], [5.5, "#1a237e", "accelerometer:off"]]
});
